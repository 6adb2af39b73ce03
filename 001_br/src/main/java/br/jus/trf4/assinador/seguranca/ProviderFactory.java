package br.jus.trf4.assinador.seguranca;

import br.jus.trf4.assinador.excecao.AssinadorRuntimeException;
import br.jus.trf4.assinador.signature.SignatureProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory de providers.
 * 
 * 
 */
public class ProviderFactory extends RuntimeException {

	/**
	 * Para Serialized
	 */
	private static final long serialVersionUID = -2394996392394393951L;

	/**
	 * Construtor privado para forçar uso do "getInstance".
	 */
	private ProviderFactory() {
		// apenas para forçar uso do "getInstance"
	}



	/**
	 * className must name a public class with a public no-argument constructor; an object that is
	 * not a SignatureProvider fails here with an unwrapped ClassCastException.
	 */
	public static SignatureProvider getSignatureProviderInstance(final String className) {
		return (SignatureProvider) getInstance(className);
	}

	/**
	 * Cria uma instância da classe a partir do seu nome.
	 * 
	 * @param className
	 *            a ser instanciada.
	 * @return <code>Object</code>
	 */
	private static Object getInstance(final String className) {

		Object instance = null;
		// Every reflection failure below is printed and rethrown as an unchecked
		// AssinadorRuntimeException.
		try {

			final Class clazz = Class.forName(className);
			// A null parameter-type array selects the no-argument constructor.
			final Constructor constructor = clazz.getConstructor((Class[]) null);
			instance = constructor.newInstance((Object[]) null);
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
			throw new AssinadorRuntimeException(e);
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
			throw new AssinadorRuntimeException(e);
		} catch (final InvocationTargetException e) {
			// An exception thrown inside the constructor arrives wrapped here and is wrapped
			// again.
			e.printStackTrace();
			throw new AssinadorRuntimeException(e);
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
			throw new AssinadorRuntimeException(e);
		} catch (final InstantiationException e) {
			e.printStackTrace();
			throw new AssinadorRuntimeException(e);
		}
		return instance;
	}
}
