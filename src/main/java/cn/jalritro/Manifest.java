package cn.jalritro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name string; it must match the name the manifest declares.
     */
    public final static class permission {
        public final static String JPUSH_MESSAGE = "cn.jalritro.permission.JPUSH_MESSAGE";
    }
}
