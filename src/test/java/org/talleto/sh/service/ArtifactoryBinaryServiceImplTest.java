/*
 * Integration tests that start one real application context with the storage service on and
 * fed-repo listed as federated. They drive the binary service through deploy, read, lookup,
 * delete, range reads, signed URLs, storage figures, pruning, federation flags, multipart uploads
 * and pool metrics. The context and the service are static state shared by every test. Each test
 * therefore deploys fresh content made distinct by a random UUID and does not rely on what other
 * tests stored. Tests that change global state (system properties, request attributes, the add-ons
 * manager) restore it in finally blocks.
 */
package org.talleto.sh.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.CHECKSUM_SHA1;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.EVENT_SOURCE;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.FEDERATED_REPO;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.INTERNAL_EMPTY_FILE;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.SKIP_FEDERATED;

import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.binary.headers.BinaryHeaders;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.sh.acl.BinaryHeadersUtil;
import org.talleto.spring.ArtifactoryApplicationContext;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.common.InternalEmptyInputStream;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.jfrog.storage.binstore.ifc.ArtificialInputStream;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.exceptions.MultipartUploadException;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ArtifactoryBinaryServiceImplTest {

    /**
     * Shared by every test; created once in start and closed in stop.
     */
    private static ArtifactoryApplicationContext context;
    private static ArtifactoryBinaryServiceImpl service;

    @BeforeAll
    static void start() {
        // Turns on the storage-service beans and declares fed-repo as the only federated
        // repository, which the federation header test relies on.
        context = new ArtifactoryApplicationContext(Map.of("artifactory.use.storage.service", "true",
                "artifactory.repositories.FEDERATED", "fed-repo"));
        // Cast to the implementation to reach members outside the interface, such as addonsManager
        // and setAddonsManager.
        service = (ArtifactoryBinaryServiceImpl) context.beanForType(ArtifactoryBinaryService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static byte[] unique() {
        // A random UUID makes each content, and so its checksums, distinct from anything other
        // tests put in the shared store.
        return ("content " + UUID.randomUUID()).getBytes(UTF_8);
    }

    /**
     * The header map is passed through, and the service writes into it, so callers keep a
     * reference to inspect the headers afterwards.
     */
    private static BinaryElement deploy(byte[] content, Map<String, String> headers) throws Exception {
        return service.addBinary(new ByteArrayInputStream(content), headers);
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources on the parameter closes the stream once it has been drained.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void deployedBinariesGetTheirChecksumsAndReadBack() throws Exception {
        // Runs once with random content and once with zero bytes, so the empty binary must also
        // get correct digests and read back.
        for (byte[] content : List.of(unique(), new byte[0])) {
            BinaryElement element = deploy(content, new HashMap<>());
            // Expected digests come from Guava hashing as lower-case hex and are compared with
            // what the store computed.
            assertEquals(Hashing.sha1().hashBytes(content).toString(), element.getSha1());
            assertEquals(Hashing.sha256().hashBytes(content).toString(), element.getSha2());
            assertEquals(Hashing.md5().hashBytes(content).toString(), element.getMd5());
            assertEquals(content.length, element.getLength());
            assertArrayEquals(content, read(service.getBinary(element)));
            // Reading by sha1 and a header map must give the same bytes as reading by element.
            assertArrayEquals(content, read(service.getBinary(element.getSha1(), new HashMap<>())));
        }
        // An unknown checksum throws rather than returning null.
        assertThrows(BinaryNotFoundException.class, () -> service.getBinary("0000", new HashMap<>()));
    }

    @Test
    void deployAddsEmptyFileRetentionAndFederationHeaders() throws Exception {
        // The map must be mutable because addBinary writes headers into it; Map.of on its own
        // would be immutable.
        Map<String, String> headers = new HashMap<>(Map.of(REPOSITORY_KEY.getHeaderName(), "fed-repo"));
        // Zero bytes from an InternalEmptyInputStream must come back flagged as an internal empty
        // file.
        assertEquals(0, service.addBinary(new InternalEmptyInputStream(), headers).getLength());
        assertEquals("true", headers.get(INTERNAL_EMPTY_FILE.getHeaderName()));
        // federation v2 is off by default, so the store must not federate the binary itself
        assertEquals("true", headers.get(SKIP_FEDERATED.getHeaderName()));
        // fed-repo is in the federated list given at start, so the repository is marked federated.
        assertEquals("true", headers.get(FEDERATED_REPO.getHeaderName()));

        // The installed manager is saved so the finally block can put it back for the other tests.
        AddonsManager installed = service.addonsManager;
        service.setAddonsManager(new AddonsManager(context) {
            @Override
            public <T> T addonByType(Class<T> type) {
                // The stub answers every addonByType call with a retention add-on whose header
                // names the repository; for example, repo libs gives "retention of libs".
                return type.cast((ArtifactRetentionAddon) repoKey -> Map.of(EVENT_SOURCE.getHeaderName(), "retention of " + repoKey));
            }
        });
        try {
            headers = new HashMap<>(Map.of(REPOSITORY_KEY.getHeaderName(), "libs"));
            deploy(unique(), headers);
            assertEquals("retention of libs", headers.get(EVENT_SOURCE.getHeaderName()));
            // libs is not in the federated list, so the flag is false.
            assertEquals("false", headers.get(FEDERATED_REPO.getHeaderName()));
        } finally {
            // Restoring matters because every test uses the same service instance.
            service.setAddonsManager(installed);
        }
    }

    @Test
    void artificialStreamIsStoredAsItDeclaresItself() throws Exception {
        Map<String, String> headers = new HashMap<>();
        // The artificial stream declares length 42 and sha1, sha256 and md5 values a1a1, b2b2 and
        // c3c3, and the service records those declared values.
        service.addBinary(new ArtificialInputStream(42, "a1a1", "b2b2", "c3c3", Map.of()), headers);
        assertEquals("a1a1", headers.get(CHECKSUM_SHA1.getHeaderName()));
        // Finding it by the declared sha256 shows the record was indexed under the declared
        // values.
        BinaryElement found = service.findBinary(ChecksumType.sha256, "b2b2");
        assertEquals(List.of("a1a1", "c3c3", 42L), List.of(found.getSha1(), found.getMd5(), found.getLength()));
    }

    @Test
    void uploadThatDoesNotMatchItsExpectedHeadersIsRejectedAndNotStored() {
        byte[] content = unique();
        ChecksumsInfo wrongSha1 = new ChecksumsInfo(Map.of(ChecksumType.sha1, new ChecksumInfo("0123")));
        // One expectation carries a wrong sha1 and the other a length one byte longer than the
        // content; each must make the deploy fail.
        for (BinaryHeaders expected : List.of(new BinaryHeaders(wrongSha1, null, "libs"),
                new BinaryHeaders(null, String.valueOf(content.length + 1), "libs"))) {
            assertThrows(BinaryRejectedException.class, () -> deploy(content, BinaryHeadersUtil.getExpectedHeaders(expected)));
        }
        // Rejected content must leave no record under its real sha1.
        assertNull(service.findBinary(ChecksumType.sha1, Hashing.sha1().hashBytes(content).toString()));
    }

    @Test
    void rangeOfTheCurrentRequestIsReadWhenRangeSupportIsOn() throws Exception {
        // The content is 11 bytes, "hello range", so bytes 6 to 10 inclusive are "range".
        BinaryElement element = deploy("hello range".getBytes(UTF_8), new HashMap<>());
        assertEquals("hello range", new String(read(service.getBinary(element.getSha1(), new HashMap<>())), UTF_8));

        // The range comes from the request bound to the current thread, not from the header map
        // passed to getBinary.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(HttpHeaders.RANGE, "bytes=6-10");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertEquals("range", new String(read(service.getBinary(element.getSha1(), new HashMap<>())), UTF_8));
            // An If-Range that does not match makes the full content come back.
            request.addHeader(HttpHeaders.IF_RANGE, "another-version");
            assertEquals("hello range", new String(read(service.getBinary(element.getSha1(), new HashMap<>())), UTF_8));
            // With range support off through the system property, the same Range header is
            // ignored.
            System.setProperty("artifactory.httpRangeSupport", "false");
            request.removeHeader(HttpHeaders.IF_RANGE);
            assertEquals("hello range", new String(read(service.getBinary(element.getSha1(), new HashMap<>())), UTF_8));
        } finally {
            // Both are cleared in finally so no global state leaks into other tests.
            System.clearProperty("artifactory.httpRangeSupport");
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void checksumDeployAndSignedUrlServeTheStoredContent() throws Exception {
        byte[] content = unique();
        BinaryElement element = deploy(content, new HashMap<>());
        BinaryElement found = service.findBinary(ChecksumType.sha256, element.getSha2());
        // The checksum deploy reads the existing binary found by its sha256.
        assertArrayEquals(content, read(service.getBinaryForChecksumDeploy(found, true)));

        var signedUrl = service.getSignedUrl(element);
        // The local store's signed URL is a file URI that leads straight to the stored bytes.
        assertArrayEquals(content, Files.readAllBytes(Path.of(URI.create(signedUrl.getUrl()))));
        assertTrue(signedUrl.getExpiresAtMillis() > System.currentTimeMillis());
        service.deleteBinary(element.getSha1());
        // Once the binary is deleted, asking for a signed URL throws.
        assertThrows(SignedUrlException.class, () -> service.getSignedUrl(element));
    }

    @Test
    void binariesAreFoundByEachChecksum() throws Exception {
        BinaryElement first = deploy(unique(), new HashMap<>());
        BinaryElement second = deploy(unique(), new HashMap<>());
        // Each of the three checksum types finds the binary stored under it.
        assertEquals(first.getSha1(), service.findBinary(ChecksumType.sha1, first.getSha1()).getSha1());
        assertEquals(first.getSha1(), service.findBinary(ChecksumType.sha256, first.getSha2()).getSha1());
        assertEquals(second.getSha1(), service.findBinary(ChecksumType.md5, second.getMd5()).getSha1());
        assertNull(service.findBinary(ChecksumType.md5, "ffff"));
        // Unknown checksums are skipped, so three inputs give two results; an empty list gives an
        // empty set.
        assertEquals(2, service.findBinaries(List.of(first.getSha1(), second.getSha1(), "ffff")).size());
        assertEquals(Set.of(), service.findBinaries(List.of()));
    }

    @Test
    void elementsAndRecordsTakeTheChecksumsInTheInterfacesOrder() throws Exception {
        // createBinaryElement takes md5, then sha1, then sha256, then length and headers, and this
        // assertion pins that order.
        BinaryElement element = service.createBinaryElement("md5-1", "sha1-1", "sha2-1", 7, Map.of("k", "v"));
        assertEquals(List.of("md5-1", "sha1-1", "sha2-1", "v"), List.of(element.getMd5(), element.getSha1(), element.getSha2(), element.getHeaders().get("k")));

        // The record is added without content and is then found by its sha1.
        service.addBinaryRecord(new HashMap<>(), "md5-2", "sha1-2", "sha2-2", 9);
        BinaryElement record = service.findBinary(ChecksumType.sha1, "sha1-2");
        assertEquals(List.of("md5-2", "sha2-2", 9L), List.of(record.getMd5(), record.getSha2(), record.getLength()));
    }

    @Test
    void deleteRemovesTheBinaryOnce() throws Exception {
        BinaryElement element = deploy(unique(), new HashMap<>());
        // The first delete reports true and the second false, because nothing is left.
        assertTrue(service.deleteBinary(element.getSha1()));
        assertFalse(service.deleteBinary(element.getSha1()));
        assertNull(service.findBinary(ChecksumType.sha1, element.getSha1()));
        assertThrows(BinaryNotFoundException.class, () -> service.getBinary(element));
    }

    @Test
    void storageFiguresFollowWhatIsStored() throws Exception {
        // Figures are compared as before-and-after differences because other tests share the
        // store.
        BinariesInfo before = service.getBinariesInfo();
        long sizeBefore = service.getStorageSize();
        byte[] first = unique();
        byte[] second = unique();
        deploy(first, new HashMap<>());
        deploy(second, new HashMap<>());
        BinariesInfo after = service.getBinariesInfo();
        assertEquals(before.getBinariesCount() + 2, after.getBinariesCount());
        // For example, two unique contents of n and m bytes raise the total size by n + m.
        assertEquals(before.getBinariesSize() + first.length + second.length, after.getBinariesSize());
        assertEquals(sizeBefore + first.length + second.length, service.getStorageSize());
        // The binaries directory size must equal the storage size.
        assertEquals(service.getStorageSize(), service.getBinariesDirInfo().getBinariesDirSize());
        assertEquals(after.getBinariesCount(), service.getStorageInfoSummary().getBinariesCount());
        assertEquals(service.getBinariesDirInfo().getBinariesDir(), service.getBinaryProvidersInfo().getInfo().get("binariesDir"));
        assertEquals(String.valueOf(after.getBinariesSize()), service.getFullBinaryProvidersInfo().getInfo().get("binariesSize"));
        // The plain provider info leaves out binariesSize, which only the full info carries.
        assertFalse(service.getBinaryProvidersInfo().getInfo().containsKey("binariesSize"));
    }

    @Test
    void localStoreHasNoCloudProvider() {
        // All four cloud flags are false for the local store.
        assertEquals(List.of(false, false, false, false), List.of(service.isCloudProviderConfigured(), service.isCdnAllowed(),
                service.canCloudProviderGenerateRedirection(), service.isCloudProviderSupportingRedirectionConfigured()));
    }

    @Test
    void pruneRemovesOnlyWhatBelongsToNoBinaryNorUploadInProgress() throws Exception {
        byte[] content = unique();
        BinaryElement element = deploy(content, new HashMap<>());
        // This upload stays open, so its part must survive the prune.
        MultipartUploadInitiateResponse upload = service.initiateMultipartUpload("libs", 5);
        Path part = Path.of(URI.create(service.generateUploadUrl(upload.getPath(), new MultipartUploadParameters(1))));
        Files.write(part, content);
        // The stray file sits in the binaries directory and belongs to neither a binary nor an
        // upload.
        Path stray = Path.of(service.getBinariesDirInfo().getBinariesDir(), "left-over.tmp");
        Files.write(stray, new byte[3]);

        var report = service.prune(null);
        // Only the 3-byte stray file is pruned: one file, three bytes.
        assertEquals(List.of(1, 3L), List.of(report.getPrunedFiles(), report.getPrunedBytes()));
        assertFalse(Files.exists(stray));
        assertTrue(Files.exists(part));
        assertArrayEquals(content, read(service.getBinary(element)));
        // The upload is aborted at the end so its part does not stay behind.
        service.abortMultipartUpload(upload.getUploadId(), upload.getPath());
    }

    @Test
    void federationFollowsTheConfigAndLeavesTasksToOthers() {
        // Handling a task must return without throwing.
        service.handleFederatedTask(new FederationTaskModel());
        assertTrue(service.isFederatedV2Activated());
        assertFalse(service.isRtfsEnabled());
        // Task status per repository is not supported, and the call throws with this exact
        // message.
        assertEquals("Federation tasks don't belong to Storage Service",
                assertThrows(UnsupportedOperationException.class, () -> service.getBinariesTasksStatusPerRepo()).getMessage());
    }

    @Test
    void multipartUploadJoinsItsPartsIntoABinary() throws Exception {
        assertTrue(service.isMultipartUploadSupported());
        MultipartUploadInitiateResponse upload = service.initiateMultipartUpload("libs", 5);
        byte[] first = unique();
        byte[] second = unique();
        // Part 2 is written before part 1, which shows that the join follows part numbers rather
        // than the order of writing.
        Files.write(Path.of(URI.create(service.generateUploadUrl(upload.getPath(), new MultipartUploadParameters(2)))), second);
        Files.write(Path.of(URI.create(service.generateUploadUrl(upload.getPath(), new MultipartUploadParameters(1)))), first);
        // The expected binary is the parts joined in part order.
        byte[] joined = (new String(first, UTF_8) + new String(second, UTF_8)).getBytes(UTF_8);
        String sha1 = Hashing.sha1().hashBytes(joined).toString();
        // A wrong sha1 makes completion throw, and the same upload can still be completed with the
        // right sha1 afterwards.
        assertThrows(MultipartUploadException.class, () -> service.completeMultipartUpload(upload.getUploadId(), upload.getPath(), "0123"));
        service.completeMultipartUpload(upload.getUploadId(), upload.getPath(), sha1);
        // The right side of the returned pair holds the state name.
        assertEquals("COMPLETED", service.getMultipartUploadStatus(upload.getUploadId()).getRight());
        assertArrayEquals(joined, read(service.getBinary(sha1, new HashMap<>())));

        MultipartUploadInitiateResponse aborted = service.initiateMultipartUpload("libs", 5);
        service.abortMultipartUpload(aborted.getUploadId(), aborted.getPath());
        assertEquals("ABORTED", service.getMultipartUploadStatus(aborted.getUploadId()).getRight());
        // Aborting removes the upload's path from disk.
        assertFalse(Files.exists(Path.of(aborted.getPath())));
        // After cleanup even the completed upload's status is gone, and asking for it throws.
        service.cleanupMultipartUploads();
        assertThrows(MultipartUploadException.class, () -> service.getMultipartUploadStatus(upload.getUploadId()));
    }

    @Test
    void metricsReportTheStorageClientConnectionPool() {
        // A provider created outside the context reports no metrics.
        assertEquals(List.of(), new StorageClientMetricsProvider().collect());
        var metrics = context.getBean(StorageClientMetricsProvider.class).collect();
        // The four pool figures come back in this order.
        assertEquals(List.of("max", "leased", "available", "pending"), metrics.stream().map(metric -> metric.getName()).toList());
        // max equals the storageClientMaxConnections default of 50.
        assertEquals(50, metrics.get(0).getValue());
    }
}
