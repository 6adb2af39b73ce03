/*
 * Thrown by ProxyConfig when its test address stays unreachable, directly and through the
 * configured proxy.
 */
package br.jus.trf4.assinador.excecao;

public class InternetNaoAcessivel extends AssinadorException {

}
