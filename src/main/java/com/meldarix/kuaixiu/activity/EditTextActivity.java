/*
 * Edits one text described by an EditableText, which travels in and out as a Serializable extra.
 * onCreate uses its title for the bar and the hint, its max for a length filter, and its value as
 * the starting text. The save action copies the input back into the object and returns it.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import cn.galletor.kuaixiu.R;

import java.io.Serializable;

/**
 * Edits one text of at most EditableText.max characters. The EditableText comes in and goes back
 * (with RESULT_OK, from the title bar's right action) under its class name.
 */
public class EditTextActivity extends KuaixiuActivityBase {

    private EditableText editableText;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply this extra, since its title and max are read right away.
        editableText = (EditableText) getIntent().getSerializableExtra(EditableText.class.getName());

        setContentView(R.layout.activity_edit_text);
        setTitleBar(editableText.getTitle(), "保存");

        input = (EditText) findViewById(R.id.input_text);
        // Typing stops at max characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editableText.getMax())});
        // For the title Nickname and max 20, the hint reads 请输入Nickname（不超过20个字）.
        input.setHint(String.format("请输入%s（不超过%d个字）", editableText.getTitle(), editableText.getMax()));
        if (editableText.getValue() != null) {
            input.setText(editableText.getValue());
            // Puts the cursor after the existing text.
            input.setSelection(input.length());
        }
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        hideKeyboard();
        // Because of the length filter, the saved value holds at most max characters.
        editableText.setValue(getInput(R.id.input_text));
        setResult(RESULT_OK, new Intent().putExtra(EditableText.class.getName(), editableText));
        finish();
    }

    /**
     * The text to edit: the title shown, the most characters allowed and the value.
     */
    public static class EditableText implements Serializable {
        private String title;
        private int max;
        private String value;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
