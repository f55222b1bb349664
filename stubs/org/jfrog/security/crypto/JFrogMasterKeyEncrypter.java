// Stand-in for the security library's master key encrypter; only what this module calls.
package org.jfrog.security.crypto;

public class JFrogMasterKeyEncrypter {
}
