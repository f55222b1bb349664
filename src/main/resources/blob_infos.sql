CREATE TABLE blob_infos (
    checksum VARCHAR(64) PRIMARY KEY,
    blob_info CLOB
);
