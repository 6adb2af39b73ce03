package org.galdanor.signer.serpro.desktop.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Datas das mensagens de validação no formato usado nas telas (dd/MM/yyyy).
 */
public class DateUtils {

	private static final Locale PT_BR = new Locale("pt", "BR");

	/** Datas escritas por Date.toString(), como "Tue Jan 01 10:00:00 BRT 2019". */
	private static final Pattern JAVA_DATE = Pattern
			.compile("[A-Z][a-z]{2} [A-Z][a-z]{2} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}");

	private DateUtils() {
	}

	/**
	 * Data de um carimbo do tempo ("dd-MMM-yyyy HH:mm:ss:SSS z", com ou sem milissegundos) como
	 * "dd/MM/yyyy às HH:mm:ss". Um texto em outro formato é devolvido como veio.
	 */
	public static String formatarDataCarimbo(String carimbo) {
		if (carimbo == null) {
			return null;
		}
		for (String pattern : new String[] { "dd-MMM-yyyy HH:mm:ss:SSS z", "dd-MMM-yyyy HH:mm:ss z" }) {
			try {
				Date date = new SimpleDateFormat(pattern, PT_BR).parse(carimbo.trim());
				return new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm:ss", PT_BR).format(date);
			} catch (ParseException e) {
				// tenta o próximo formato
			}
		}
		return carimbo;
	}

	/** Troca, na mensagem de certificado expirado, as datas no formato do Java por dd/MM/yyyy HH:mm:ss. */
	public static String reformatarMensagemExpirado(String mensagem) {
		if (mensagem == null) {
			return null;
		}
		Matcher m = JAVA_DATE.matcher(mensagem);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String data = m.group();
			try {
				Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(data);
				data = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", PT_BR).format(date);
			} catch (ParseException e) {
				// mantém a data como veio
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(data));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
