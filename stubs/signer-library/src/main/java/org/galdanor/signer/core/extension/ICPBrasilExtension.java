/* Stand-in for the outside signer library (see README.md, "Stand-ins"): marks a field that holds an ICP-Brasil certificate field. */
package org.galdanor.signer.core.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ICPBrasilExtension {

    ICPBrasilExtensionType type();
}
