/**
 * Binds every type in this package to the velredex namespace.
 */
@XmlSchema(namespace = "velredex")
package velredex;

import javax.xml.bind.annotation.XmlSchema;
