package com.welderio.android.foundation.net

/**
 * Structured outcome of [LinkParser.parse]. Three branches:
 *
 * * [Pair] – 设备配对：`?api=&device=…#p=<pairToken>`，可带设备别名 `device=xxx`。
 * * [Share] – 单工作区分享：`?ws=<id>&api=…#t=<token>`。
 * * [Catalog] – 多工作区目录页：`#c=<DevicePairCatalog base64url>`。
 */
sealed interface LinkResult {

    /**
     * pairToken is empty when the link carries "#p" without a value. device is null when there is
     * no device= parameter.
     */
    data class Pair(
        val origin: String,
        val pairToken: String,
        val device: String?,
    ) : LinkResult

    data class Share(
        val origin: String,
        val workspaceId: String,
        val token: String,
    ) : LinkResult

    data class Catalog(
        val origin: String,
        val workspaces: List<CatalogWorkspace>,
    ) : LinkResult
}
