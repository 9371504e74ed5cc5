// Stand-in for Google's licensing library: the policy's obfuscator. No licence is ever granted
// here, so there is no cached response to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
