/*
 * Maps an XML list of TamanhoAssinatura integer elements for JAXB. Items are added through the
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
@XmlType(name = "ArrayOfTamanhoAssinatura", propOrder = {
    "tamanhoAssinatura"
})
public class ArrayOfTamanhoAssinatura {

    @XmlElement(name = "TamanhoAssinatura", type = Integer.class)
    protected List<Integer> tamanhoAssinatura;

    public List<Integer> getTamanhoAssinatura() {
        // The list is created on first access, so the getter never returns null, and it returns
        // the live list.
        if (tamanhoAssinatura == null) {
            tamanhoAssinatura = new ArrayList<Integer>();
        }
        return this.tamanhoAssinatura;
    }

}
