/*
 * getPersistor always hands out the single LoginPersistorImpl object.
 */
package h.a.biometric

interface LoginPersistor {
    companion object {
        fun getPersistor(): LoginPersistor = LoginPersistorImpl
    }
}
