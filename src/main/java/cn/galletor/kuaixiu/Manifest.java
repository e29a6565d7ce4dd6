package cn.galletor.kuaixiu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission names declared by the app manifest, as string constants.
   */
  public static final class permission {
    /**
     * For JPush
     */
    public static final String JPUSH_MESSAGE="cn.galletor.kuaixiu.permission.JPUSH_MESSAGE";
  }
}
