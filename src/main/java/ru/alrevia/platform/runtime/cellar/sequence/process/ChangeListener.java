/*
 * Watches for the effect of a sent event between register and unregister, and reports it through a
 * callback.
 */
package ru.alrevia.platform.runtime.cellar.sequence.process;

public interface ChangeListener {

    public void setCallback(CallBack callBack);
    public void register();
    public void unregister();

    public interface CallBack {
        public void success();
        /**
         * fail and timeout default to no-ops, so an implementer only has to supply success.
         */
        public default void fail() {};
        public default void timeout(){};
    }
}
