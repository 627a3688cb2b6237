package com.velnerio.feature.chat

/** 메시지 종류 상수. */
object MessageKind {
    const val TEXT = "text"
    /**
     * Default kind in MessageMedia, so media without a kind counts as an image.
     */
    const val IMAGE = "image"
    const val VIDEO = "video"
}
