// Stand-in for the platform's OpenAPI annotations (stubs/): describes a parameter.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiParam {

    String value();

    boolean required() default false;
}
