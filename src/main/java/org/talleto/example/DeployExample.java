/*
 * A command-line driver that starts the application context with the storage service on. It
 * deploys each argument's file through the binary service and prints the checksums and length that
 * come back. It then reads the stored binary back and compares it byte for byte with the file on
 * disk.
 */
package org.talleto.example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.spring.ArtifactoryApplicationContext;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;

/**
 * Deploys each file named on the command line through the storage service, prints what the store
 * returns for it and reads it back.
 */
public class DeployExample {

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the context, and with it its beans, after the last file.
        try (ArtifactoryApplicationContext context =
                     new ArtifactoryApplicationContext(Map.of("artifactory.use.storage.service", "true"))) {
            ArtifactoryBinaryService binaryService = context.beanForType(ArtifactoryBinaryService.class);
            for (String name : args) {
                BinaryElement element;
                try (InputStream in = Files.newInputStream(Path.of(name))) {
                    // The input stream is closed as soon as the deploy returns, before the element
                    // is used.
                    element = binaryService.addBinary(in, new HashMap<>());
                }
                // getSha2 carries the SHA-256 digest, which the tests compare against a sha256
                // hash.
                System.out.printf("%s: sha1 %s, sha256 %s, md5 %s, length %d%n",
                        name, element.getSha1(), element.getSha2(), element.getMd5(), element.getLength());
                try (InputStream in = binaryService.getBinary(element)) {
                    // Both the file and the stored copy are read fully into memory for the
                    // comparison.
                    boolean same = Arrays.equals(Files.readAllBytes(Path.of(name)), in.readAllBytes());
                    System.out.println(name + ": read back, " + (same ? "bytes match" : "bytes differ"));
                }
            }
        }
    }
}
