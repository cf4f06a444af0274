package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field matching strategies based on marker annotations, used as Gson exclusion strategies: a
 * field that matches is skipped.
 * 
 */
public abstract class AnnotationMatchers {

	/**
	 * RUNTIME retention lets getAnnotation() see the marker through reflection. The FIELD target
	 * limits the marker to fields.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Include {
		// marker interface
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Exclude {
      // marker interface
	}

	/**
	 * Marks the edit-session fields of EditableEntity, which its change-detection JSON skips.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Expose {
		// marker interface
	}

	/**
	 * Matches fields that carry the given annotation.
	 * 
	 */
	public static final class AnnotatedWithMatcher implements ExclusionStrategy {

		private final Class<? extends Annotation> annotationType;

		/**
		 * Constructor.
		 * 
		 * @param annotationType Type of the annotation applied to the field (i.e. marker for the
		 *        field)
		 */
		public AnnotatedWithMatcher(final Class<? extends Annotation> annotationType) {
			this.annotationType = annotationType;
		}

		/**
		 * Tests whether the given class is the annotation type itself.
		 */
		@Override
		public final boolean shouldSkipClass(final Class<?> type) {
			// True only for the annotation class itself, not for classes that carry it.
			return this.annotationType.equals(type);
		}

		/**
		 * Tests whether the given field carries the annotation.
		 */
		@Override
		public final boolean shouldSkipField(final FieldAttributes f) {
			// A field matches when getAnnotation() finds the marker on it.
			return null != f.getAnnotation(this.annotationType);
		}

	}

	/**
	 * Matches fields that do not carry the given annotation.
	 * 
	 */
	public static final class NotAnnotatedWithMatcher implements ExclusionStrategy {

		private final Class<? extends Annotation> annotationType;

		/**
		 * Constructor.
		 * 
		 * @param annotationType Type of the annotation applied to the field (i.e. marker for the
		 *        field)
		 */
		public NotAnnotatedWithMatcher(final Class<? extends Annotation> annotationType) {
			this.annotationType = annotationType;
		}

		/**
		 * Tests whether the given class is the annotation type itself.
		 */
		@Override
		public final boolean shouldSkipClass(final Class<?> type) {
			// Same class test as AnnotatedWithMatcher; only the field test is inverted.
			return this.annotationType.equals(type);
		}

		/**
		 * Tests whether the given field does not carry the annotation.
		 */
		@Override
		public final boolean shouldSkipField(final FieldAttributes f) {
			// A field matches when it does not carry the marker.
			return null == f.getAnnotation(this.annotationType);
		}

	}

}
