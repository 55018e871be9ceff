/*
 * Subclasses the shared appcore alarm receiver unchanged, giving it a class in this app's package.
 */
package jp.co.evmeto.maoujou;

public class AlarmReceiver extends jp.co.evmeto.appcore.AlarmReceiver {
}
