// Stand-in for the remote storage service and its client, which cannot be had here: it does the
// storage work itself, keeping each binary as a file named by its sha1 in a new temporary folder.
package com.jfrog.storage;

import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.ACTUAL_LENGTH;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.ARTIFICIAL_INPUT_STREAM;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.CHECKSUM_MD5;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.CHECKSUM_SHA1;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.CHECKSUM_SHA256;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;

import com.google.common.hash.Hashing;
import com.google.common.hash.HashingOutputStream;
import com.google.common.io.ByteStreams;
import com.jfrog.sh.commons.rest.models.CloudInfo;
import com.jfrog.storage.exceptions.StorageServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.ConnPoolControl;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.jfrog.storage.binstore.ifc.BinaryStream;
import org.jfrog.storage.binstore.ifc.SignedUrl;
import org.jfrog.storage.binstore.ifc.model.BinariesDirInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;
import org.jfrog.storage.binstore.ifc.model.StorageInfo;
import org.jfrog.storage.common.ChecksumType;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;
import org.jfrog.storage.mpu.exceptions.MultipartUploadException;
import org.springframework.http.HttpHeaders;
import org.springframework.util.FileSystemUtils;

@Slf4j
public class StorageClientImpl implements StorageClient {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
    private static final String IN_PROGRESS = "IN_PROGRESS";

    private final StorageClientConfig config;
    private final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
    private final Map<String, Binary> binaries = new ConcurrentHashMap<>();
    private final Map<String, Pair<MultipartUploadTask, String>> uploads = new ConcurrentHashMap<>();
    private final Path folder;

    public StorageClientImpl(StorageClientConfig config) {
        this.config = config;
        connectionManager.setMaxTotal(config.getMaxConnections());
        try {
            folder = Files.createTempDirectory("storage-service");
        } catch (IOException e) {
            throw new StorageServiceException(e);
        }
    }

    @Override
    public CloudInfo getCloudProviderInfo() {
        // A local folder: no cloud provider, no CDN, nothing to redirect to.
        return new CloudInfo(false, false, false);
    }

    @Override
    public ConnPoolControl<?> getConnPoolControl() {
        return connectionManager;
    }

    @Override
    public BinaryElement addBinaryRecord(String sha1, String sha2, String md5, String repositoryKey, long length) {
        Binary binary = new Binary(sha1, sha2, md5, length, repositoryKey);
        binaries.put(sha1, binary);
        return binary.toElement();
    }

    @Override
    public BinaryElement addBinary(BinaryStream in) throws IOException, BinaryRejectedException {
        return addBinary(in.getStream(), in.getHeaders());
    }

    @Override
    public BinaryElement addBinary(InputStream in, Map<String, String> headers) throws IOException, BinaryRejectedException {
        String repositoryKey = headers.get(REPOSITORY_KEY.getHeaderName());
        if (Boolean.parseBoolean(headers.get(ARTIFICIAL_INPUT_STREAM.getHeaderName()))) {
            // The stream holds no bytes: the binary is recorded as its headers declare it.
            return addBinaryRecord(headers.get(CHECKSUM_SHA1.getHeaderName()), headers.get(CHECKSUM_SHA256.getHeaderName()),
                    headers.get(CHECKSUM_MD5.getHeaderName()), repositoryKey, Long.parseLong(headers.get(ACTUAL_LENGTH.getHeaderName())));
        }
        Path upload = Files.createTempFile(folder, "upload", ".tmp");
        HashingOutputStream md5 = new HashingOutputStream(Hashing.md5(), Files.newOutputStream(upload));
        HashingOutputStream sha2 = new HashingOutputStream(Hashing.sha256(), md5);
        HashingOutputStream sha1 = new HashingOutputStream(Hashing.sha1(), sha2);
        long length;
        try (sha1) {
            length = in.transferTo(sha1);
        }
        Binary binary = new Binary(sha1.hash().toString(), sha2.hash().toString(), md5.hash().toString(), length, repositoryKey);
        Map<String, String> actual = Map.of(CHECKSUM_SHA1.getHeaderName(), binary.sha1(), CHECKSUM_SHA256.getHeaderName(), binary.sha2(),
                CHECKSUM_MD5.getHeaderName(), binary.md5(), HttpHeaders.CONTENT_LENGTH, String.valueOf(length));
        for (Map.Entry<String, String> entry : actual.entrySet()) {
            String expected = headers.get(entry.getKey());
            if (expected != null && !expected.equalsIgnoreCase(entry.getValue())) {
                Files.delete(upload);
                throw new BinaryRejectedException(entry.getKey() + " is " + entry.getValue() + ", expected " + expected);
            }
        }
        Files.move(upload, folder.resolve(binary.sha1()), StandardCopyOption.REPLACE_EXISTING);
        binaries.put(binary.sha1(), binary);
        return binary.toElement();
    }

    @Override
    public InputStream getBinary(String sha1, Map<String, String> headers) throws BinaryNotFoundException {
        Path file = folder.resolve(sha1);
        if (!binaries.containsKey(sha1) || !Files.exists(file)) {
            throw new BinaryNotFoundException("No binary " + sha1);
        }
        try {
            InputStream in = Files.newInputStream(file);
            Matcher range = RANGE.matcher(headers.getOrDefault(HttpHeaders.RANGE, ""));
            String ifRange = headers.get(HttpHeaders.IF_RANGE);
            if (range.matches() && (ifRange == null || ifRange.equals(sha1))) {
                long start = Long.parseLong(range.group(1));
                in.skip(start);
                return ByteStreams.limit(in, Long.parseLong(range.group(2)) - start + 1);
            }
            return in;
        } catch (IOException e) {
            throw new StorageServiceException(e);
        }
    }

    @Override
    public InputStream getBinary(BinaryElement element) throws BinaryNotFoundException {
        return getBinary(element.getSha1(), element.getHeaders());
    }

    @Override
    public InputStream searchInFilestore(BinaryElement element, boolean checkInFilestore) {
        try {
            return getBinary(element);
        } catch (BinaryNotFoundException e) {
            throw new StorageServiceException(e);
        }
    }

    @Override
    public SignedUrl getBinaryDownloadRedirect(BinaryElement element) throws SignedUrlException {
        Path file = folder.resolve(element.getSha1());
        if (!Files.exists(file)) {
            throw new SignedUrlException("No binary " + element.getSha1());
        }
        return new SignedUrl(file.toUri().toString(), System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(config.getClientTokenTTLSeconds()));
    }

    @Override
    public boolean exists(String sha1) {
        return binaries.containsKey(sha1);
    }

    @Override
    public BinaryElement searchBinary(String checksum, ChecksumType checksumType) {
        return binaries.values().stream().filter(binary -> checksum.equals(binary.checksum(checksumType)))
                .findFirst().map(Binary::toElement).orElse(null);
    }

    @Override
    public Set<BinaryElement> searchBinaries(Set<String> checksums) {
        return checksums.stream().map(binaries::get).filter(Objects::nonNull).map(Binary::toElement).collect(Collectors.toSet());
    }

    @Override
    public boolean deleteBinary(String sha1, boolean force) {
        try {
            Files.deleteIfExists(folder.resolve(sha1));
        } catch (IOException e) {
            throw new StorageServiceException(e);
        }
        return binaries.remove(sha1) != null;
    }

    @Override
    public BinariesInfo getBinariesInfo() {
        return new BinariesInfo(binaries.size(), binaries.values().stream().mapToLong(Binary::length).sum());
    }

    @Override
    public long getStorageSize() {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        } catch (IOException e) {
            throw new StorageServiceException(e);
        }
    }

    @Override
    public BinariesDirInfo getBinariesDirInfo() {
        return new BinariesDirInfo(folder.toString(), getStorageSize(), folder.toFile().getUsableSpace());
    }

    @Override
    public StorageInfo getStorageInfoSummary() {
        BinariesInfo binariesInfo = getBinariesInfo();
        return new StorageInfo(binariesInfo.getBinariesCount(), binariesInfo.getBinariesSize(), folder.toFile().getUsableSpace());
    }

    @Override
    public BinaryProvidersInfo<Map<String, String>> getProviderInfo(boolean full) {
        Map<String, String> info = new HashMap<>(Map.of("binariesDir", folder.toString()));
        if (full) {
            StorageInfo storageInfo = getStorageInfoSummary();
            info.put("binariesCount", String.valueOf(storageInfo.getBinariesCount()));
            info.put("binariesSize", String.valueOf(storageInfo.getBinariesSize()));
            info.put("freeSpace", String.valueOf(storageInfo.getFreeSpace()));
        }
        return new BinaryProvidersInfo<>(info);
    }

    /**
     * Removes the files of the folder that belong neither to a binary nor to an upload in progress.
     */
    @Override
    public PruneStatusReport prune(PruneRequestModel pruneRequestModel) {
        int prunedFiles = 0;
        long prunedBytes = 0;
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String owner = folder.relativize(file).getName(0).toString();
                Pair<MultipartUploadTask, String> upload = uploads.get(owner);
                if (!binaries.containsKey(owner) && (upload == null || !IN_PROGRESS.equals(upload.getRight()))) {
                    prunedBytes += Files.size(file);
                    Files.delete(file);
                    prunedFiles++;
                }
            }
        } catch (IOException e) {
            throw new StorageServiceException(e);
        }
        return new PruneStatusReport(prunedFiles, prunedBytes);
    }

    @Override
    public void handleFederatedTask(FederationTaskModel taskModel) {
        // The federation peers are other servers: the task is accepted and logged.
        log.info("Accepted federated task {} (trace {})", taskModel, config.getTraceIdSupplier().get());
    }

    @Override
    public boolean isMultipartUploadSupported() {
        return true;
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) throws MultipartUploadException {
        String uploadId = UUID.randomUUID().toString();
        try {
            Path path = Files.createDirectory(folder.resolve(uploadId));
            uploads.put(uploadId, Pair.of(new MultipartUploadTask(uploadId, repoKey), IN_PROGRESS));
            return new MultipartUploadInitiateResponse(uploadId, path.toString());
        } catch (IOException e) {
            throw new MultipartUploadException(e.getMessage());
        }
    }

    /**
     * The part is written to the file this URL names, in the upload's folder.
     */
    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        return Path.of(path).resolve(String.valueOf(parameters.getPartNumber())).toUri().toString();
    }

    @Override
    public void completeMultipartUpload(String uploadId, String path, String sha1) throws MultipartUploadException {
        MultipartUploadTask task = getMultipartUploadStatus(uploadId).getLeft();
        Map<String, String> headers = new HashMap<>();
        headers.put(CHECKSUM_SHA1.getHeaderName(), sha1);
        headers.put(REPOSITORY_KEY.getHeaderName(), task.getRepoKey());
        try (Stream<Path> parts = Files.list(Path.of(path))) {
            Vector<InputStream> streams = new Vector<>();
            for (Path part : parts.sorted(Comparator.comparing((Path part) -> Integer.valueOf(part.getFileName().toString()))).toList()) {
                streams.add(Files.newInputStream(part));
            }
            try (InputStream in = new SequenceInputStream(streams.elements())) {
                addBinary(in, headers);
            }
            FileSystemUtils.deleteRecursively(Path.of(path));
        } catch (IOException | BinaryRejectedException e) {
            throw new MultipartUploadException("Upload " + uploadId + " failed: " + e.getMessage());
        }
        uploads.put(uploadId, Pair.of(task, "COMPLETED"));
    }

    @Override
    public void abortMultipartUpload(String uploadId, String path) throws MultipartUploadException {
        MultipartUploadTask task = getMultipartUploadStatus(uploadId).getLeft();
        try {
            FileSystemUtils.deleteRecursively(Path.of(path));
        } catch (IOException e) {
            throw new MultipartUploadException(e.getMessage());
        }
        uploads.put(uploadId, Pair.of(task, "ABORTED"));
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) throws MultipartUploadException {
        Pair<MultipartUploadTask, String> upload = uploads.get(uploadId);
        if (upload == null) {
            throw new MultipartUploadException("No upload " + uploadId);
        }
        return upload;
    }

    @Override
    public void cleanupMultipartUploads() {
        uploads.values().removeIf(upload -> !IN_PROGRESS.equals(upload.getRight()));
    }

    private record Binary(String sha1, String sha2, String md5, long length, String repositoryKey) {

        String checksum(ChecksumType type) {
            return switch (type) {
                case sha1 -> sha1;
                case sha256 -> sha2;
                case md5 -> md5;
            };
        }

        BinaryElement toElement() {
            BinaryElementImpl element = new BinaryElementImpl(sha1, sha2, md5, length);
            if (repositoryKey != null) {
                element.getHeaders().put(REPOSITORY_KEY.getHeaderName(), repositoryKey);
            }
            return element;
        }
    }
}
