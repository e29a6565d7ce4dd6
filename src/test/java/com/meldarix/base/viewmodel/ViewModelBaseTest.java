/*
 * Calls WalletViewModel.walletDetail with no token stored and records each answer its listener
 * gets. It first waits for one answer, then keeps the main looper turning for a while. The
 * recorded list must then hold exactly the single failure description, so a second callback of
 * either kind fails the test.
 */
package com.meldarix.base.viewmodel;

import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.WalletViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rule every member request rests on: an /oauth/ path needs the stored token.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewModelBaseTest {

    @Test
    public void anOauthRequestWithoutTokenFailsOnce() throws Exception {
        final List<String> answers = new ArrayList<>();
        new WalletViewModel().walletDetail(new FetchDataListener() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                answers.add("success");
            }

            @Override
            public void onFailure(String description) {
                answers.add(description);
            }
        });
        // waitFor turns the looper until the first answer, success or failure, has arrived.
        waitFor(() -> !answers.isEmpty());
        // Ten rounds of 50 ms of wall time and 50 ms of looper time give a late second answer the
        // chance to arrive.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The exact one-item list fails the test on a success, on another description, or on a
        // repeated answer.
        assertEquals(Collections.singletonList("Token失效"), answers);
    }
}
