/*
 * Maps an XML list of IdDocumentoAssinado string elements for JAXB. Items are added through the
 * list that the getter returns, since there is no setter.
 */
package velredex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfIdDocumentoAssinado", propOrder = {
    "idDocumentoAssinado"
})
public class ArrayOfIdDocumentoAssinado {

    @XmlElement(name = "IdDocumentoAssinado")
    protected List<String> idDocumentoAssinado;

    public List<String> getIdDocumentoAssinado() {
        // The list is created on first access, so the getter never returns null, and it returns
        // the live list.
        if (idDocumentoAssinado == null) {
            idDocumentoAssinado = new ArrayList<String>();
        }
        return this.idDocumentoAssinado;
    }

}
