/* Stand-in for the ORM's field annotations (not served): markers only. */
package ninja.sakib.pultusorm.annotations

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class PrimaryKey

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class AutoIncrement
