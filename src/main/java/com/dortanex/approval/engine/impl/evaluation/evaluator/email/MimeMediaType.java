/*
 * Pairs five common MIME media types with their type and subtype strings, from which
 * getContentType builds the "type/subtype" form.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.email;

/**
 * The most common media types found on MIME email messages.
 */
public enum MimeMediaType {

    TEXT_PLAIN("text", "plain"), TEXT_HTML("text", "html"), MULTIPART_ALTERNATIVE("multipart",
            "alternative"), MULTIPART_MIXED("multipart", "mixed"), MULTIPART_RELATED("multipart", "related");

    private final String mediaType;
    private final String mediaSubtype;

    private MimeMediaType(String mediaType, String mediaSubtype) {
        this.mediaType = mediaType;
        this.mediaSubtype = mediaSubtype;
    }

    /**
     * Lower-cases the header value and returns the first constant whose type/subtype occurs
     * anywhere in it, so parameters are tolerated: "Text/HTML; charset=UTF-8" gives TEXT_HTML.
     * Unknown types give null, and a null argument throws NullPointerException.
     */
    public static MimeMediaType valueOfContentType(String contentType) {
        contentType = contentType.toLowerCase();
        for (MimeMediaType mimeMediaType : MimeMediaType.values()) {
            if (contentType.contains(mimeMediaType.getMediaType() + "/" + mimeMediaType.getMediaSubtype())) {
                return mimeMediaType;
            }
        }
        return null;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaSubtype() {
        return mediaSubtype;
    }

    public String getContentType() {
        return getMediaType() + "/" + getMediaSubtype();
    }
}
