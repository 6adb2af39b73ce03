/*
 * A JAXB registry with factory methods that each return a new, empty instance of one of the two
 * list wrapper types.
 */
package velredex;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    public ArrayOfTamanhoAssinatura createArrayOfTamanhoAssinatura() {
        return new ArrayOfTamanhoAssinatura();
    }

    public ArrayOfIdDocumentoAssinado createArrayOfIdDocumentoAssinado() {
        return new ArrayOfIdDocumentoAssinado();
    }

}
