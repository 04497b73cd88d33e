/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.constant;

public enum UploadStatusEnum {
    NOT_UPLOADED(0),
    UPLOAD_SUCCESS(1);

    private final int id;

    UploadStatusEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
