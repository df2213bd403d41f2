// Stand-in for the platform's OpenAPI annotations (stubs/): the host finds the project's APIs by them.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiController {

    String value();

    String desc() default "";
}
