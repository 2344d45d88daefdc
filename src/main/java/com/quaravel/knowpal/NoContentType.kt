package com.quaravel.knowpal

/** Default content type for list items: none. */
object NoContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all items count as one type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
