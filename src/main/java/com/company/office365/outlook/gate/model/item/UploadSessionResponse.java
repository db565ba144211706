package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.util.List;

/**
 * The answer to createUploadSession, and to each chunk PUT to the upload URL: where to send the
 * next bytes and which ranges the server still expects.
 */
public class UploadSessionResponse extends BaseResponse {

    private static final long serialVersionUID = -2062387563927430447L;

    private String uploadUrl;

    /**
     * Ranges such as "4194304-" or "0-1023"; empty once all bytes have arrived.
     */
    private List<String> nextExpectedRanges;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * "4194304-" means every byte from offset 4194304 (4 × 1024 × 1024) onward is still expected.
     * "0-1023" covers 1024 bytes, both ends included.
     */
    public List<String> getNextExpectedRanges() {
        return nextExpectedRanges;
    }

    public void setNextExpectedRanges(List<String> nextExpectedRanges) {
        this.nextExpectedRanges = nextExpectedRanges;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
