/*
 * Writes a startup diagnostic report to the SLF4J logger: application version, Java version,
 * signer version from a classpath properties file, processor architecture and operating system.
 * logSystemInfo drives it and, by OS name, adds the contents of /etc/os-release or the output of a
 * platform command via logFileContent and executeCommand, which each catch and log their own
 * errors.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.galdanor.signer.serpro.desktop.AppVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoUtil {

	private static final Logger logger = LoggerFactory.getLogger(InfoUtil.class);

	/**
	 * Registra no log informações sobre o sistema.
	 */
	public static void logSystemInfo() {
		try {
			logger.info("Versão do Assinador Serpro: {}", AppVersion.version);
		} catch (Exception e) {
			logger.error("Erro ao obter a versão do Assinador Serpro", e);
		}

		try {
			logger.info("Versão do Java: {}", System.getProperty("java.version"));
		} catch (Exception e) {
			logger.error("Erro ao obter a versão do Java", e);
		}

		try {
			Properties prop = new Properties();
			// A missing agent-desktop.properties gives a null stream, so load throws and the inner
			// catch logs it; try-with-resources does not close a null resource.
			try (InputStream input = InfoUtil.class.getClassLoader().getResourceAsStream("agent-desktop.properties")) {
				prop.load(input);
				logger.info("Versão do Galdanor Signer: {}", prop.getProperty("signer.version"));
			} catch (Exception e) {
				logger.error("Erro ao ler a versão do Galdanor Signer do agent-desktop.properties", e);
			}
		} catch (Exception e) {
			logger.error("Erro ao obter a versão do Galdanor Signer", e);
		}

		try {
			logger.info("Processador: {}", System.getProperty("os.arch"));
		} catch (Exception e) {
			logger.error("Erro ao obter a arquitetura do processador", e);
		}

		try {
			String osName = System.getProperty("os.name");
			String osVersion = System.getProperty("os.version");
			logger.info("Sistema Operacional: {} {}", osName, osVersion);

			// The name is lowercased and tested by containment, so "Mac OS X" matches "mac"; a
			// null os.name throws here and the outer catch skips all platform details. lsb_release
			// runs only when /etc/os-release is absent or unreadable.
			if (osName.toLowerCase().contains("linux")) {
				if (!logFileContent("/etc/os-release")) {
					executeCommand("lsb_release", "-a");
				}
				logDesktopEnvironment();
			} else if (osName.toLowerCase().contains("windows")) {
				executeCommand("systeminfo");
			} else if (osName.toLowerCase().contains("mac")) {
				executeCommand("sw_vers");
			}
		} catch (Exception e) {
			logger.error("Erro ao obter as informações do sistema operacional", e);
		}
	}

	/**
	 * Registra informações sobre o ambiente gráfico do Linux.
	 */
	private static void logDesktopEnvironment() {
		try {
			String desktop = System.getenv("XDG_CURRENT_DESKTOP");
			// XDG_CURRENT_DESKTOP can hold several names, e.g. "ubuntu:GNOME", which lowercased
			// contains "gnome"; desktops other than GNOME and KDE are only named.
			if (desktop != null && !desktop.isEmpty()) {
				logger.info("Ambiente Gráfico: {}", desktop);
				String command = "";
				if (desktop.toLowerCase().contains("gnome")) {
					command = "gnome-shell --version";
				} else if (desktop.toLowerCase().contains("kde")) {
					command = "plasmashell --version";
				}
				if(!command.isEmpty()) {
					// Splitting on the space yields the program and its argument as separate
					// elements, e.g. ["gnome-shell", "--version"], as ProcessBuilder expects.
					executeCommand(command.split(" "));
				}
			}
		} catch (Exception e) {
			logger.error("Erro ao obter o ambiente gráfico", e);
		}
	}

	/**
	 * Lê o conteúdo de um arquivo e o registra no log.
	 *
	 * @param filePath O caminho do arquivo a ser lido.
	 * @return true se o arquivo foi lido com sucesso, false caso contrário.
	 */
	private static boolean logFileContent(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		}

		// Lines are logged as they are read, so a read error can leave part of the file in the log
		// while false is returned.
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			logger.info("Informações de {}:", filePath);
			String line;
			while ((line = reader.readLine()) != null) {
				logger.info("   {}", line);
			}
			return true;
		} catch (Exception e) {
			logger.error("Erro ao ler o arquivo de informações do SO: " + filePath, e);
			return false;
		}
	}

	/**
	 * Executa um comando e registra sua saída no log.
	 *
	 * @param command O comando a ser executado.
	 */
	private static void executeCommand(String... command) {
		Process process = null;
		try {
			// Only standard output is read, until the command closes it; a command that cannot
			// start throws here and leaves process null, so destroy is skipped.
			process = new ProcessBuilder(command).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				logger.info("Informações do comando '{}':", String.join(" ", command));
				String line;
				while ((line = reader.readLine()) != null) {
					logger.info("   {}", line);
				}
			}
		} catch (Exception e) {
			logger.error("Erro ao executar o comando: " + String.join(" ", command), e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
