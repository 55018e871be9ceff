/*
 * Subclasses the shared appcore application class unchanged, giving it a class in this app's
 * package.
 */
package jp.co.evmeto.maoujou;

public class Appli extends jp.co.evmeto.appcore.Appli {
}
