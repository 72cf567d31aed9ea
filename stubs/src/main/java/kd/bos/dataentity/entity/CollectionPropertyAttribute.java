// Stand-in for the Kingdee platform's CollectionPropertyAttribute: a list property kept in metadata, its item type.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CollectionPropertyAttribute {

    String name() default "";

    Class<?> collectionItemPropertyType() default Object.class;
}
