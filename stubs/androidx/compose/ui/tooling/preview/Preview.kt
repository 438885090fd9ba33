// Stand-in for androidx.compose.ui.tooling.preview.Preview (ui-tooling-preview for Android not served): an IDE marker.
package androidx.compose.ui.tooling.preview

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.ANNOTATION_CLASS)
@Repeatable
annotation class Preview(val name: String = "", val showBackground: Boolean = false, val backgroundColor: Long = 0)
