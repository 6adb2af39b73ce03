package org.galdanor.signer.serpro.desktop.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.galdanor.signer.serpro.desktop.AppVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoUtil {

    private static final Logger logger = LoggerFactory.getLogger(InfoUtil.class);

    public static void logSystemInfo() {
        // 1. Versão do Assinador
        try {
            logger.info("Versão do Assinador Serpro: {}", AppVersion.VERSION);
        } catch (Exception e) {
            logger.error("Erro ao obter a versão do Assinador Serpro", e);
        }

        // 2. Versão do Java
        try {
            logger.info("Versão do Java: {}", System.getProperty("java.version"));
        } catch (Exception e) {
            logger.error("Erro ao obter a versão do Java", e);
        }

        // 3. Versão do Galdanor Signer
        // Lê a versão do /resource/agent-desktop.properties
        try {
            Properties prop = new Properties();
            try (InputStream input = InfoUtil.class.getClassLoader().getResourceAsStream("agent-desktop.properties")) {
                prop.load(input);
                logger.info("Versão do Galdanor Signer: {}", prop.getProperty("signer.version"));
            } catch (Exception e) {
                logger.error("Erro ao ler a versão do Galdanor Signer do agent-desktop.properties", e);
            }
        } catch (Exception e) {
            logger.error("Erro ao obter a versão do Galdanor Signer", e);
        }

        // 4. Processador
        try {
            logger.info("Processador: {}", System.getProperty("os.arch"));
        } catch (Exception e) {
            logger.error("Erro ao obter a arquitetura do processador", e);
        }

        // 5. Sistema Operacional
        try {
            String osName = System.getProperty("os.name");
            String osVersion = System.getProperty("os.version");
            logger.info("Sistema Operacional: {} {}", osName, osVersion);

            // Mais informações específicas do OS
            if (osName.toLowerCase().contains("linux")) {
                // Tenta ler informações detalhadas de /etc/os-release
                if (!logFileContent("/etc/os-release")) {
                    // Se não conseguir, usa o comando lsb_release como fallback
                    executeCommand("lsb_release", "-a");
                }
                // 5.1 logDesktopEnvironment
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
     * Detecta o ambiente gráfico (Desktop Environment) em sistemas Linux.
     */
    private static void logDesktopEnvironment() {
        try {
            String desktop = System.getenv("XDG_CURRENT_DESKTOP");
            if (desktop != null && !desktop.isEmpty()) {
                logger.info("Ambiente Gráfico: {}", desktop);
                // Tenta obter a versão para ambientes específicos
                String command = "";
                if (desktop.toLowerCase().contains("gnome")) {
                    command = "gnome-shell --version";
                } else if (desktop.toLowerCase().contains("kde")) {
                    command = "plasmashell --version";
                }

                if(!command.isEmpty()) {
                    executeCommand(command.split(" "));
                }
            }
        } catch (Exception e) {
            logger.error("Erro ao obter o ambiente gráfico", e);
        }
    }

    /**
     * Lê e loga o conteúdo de um arquivo linha por linha.
     * @param filePath Caminho do arquivo a ser lido.
     * @return true se o arquivo foi lido com sucesso, false caso contrário.
     */
    private static boolean logFileContent(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            logger.info("Informações de {}:", filePath);
            String line;
            while ((line = reader.readLine()) != null) {
                // Adiciona uma indentação para melhor formatação no log
                logger.info("   {}", line);
            }
            return true;
        } catch (Exception e) {
            logger.error("Erro ao ler o arquivo de informações do SO: " + filePath, e);
            return false;
        }
    }

    /**
     * Executa um comando externo e loga sua saída.
     * @param command O comando e seus argumentos.
     */
    private static void executeCommand(String... command) {
        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            process = processBuilder.start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                logger.info("Informações do comando '{}':", String.join(" ", command));
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info("   {}", line);
                }
            }
            process.waitFor();
        } catch (Exception e) {
            logger.error("Erro ao executar o comando: " + String.join(" ", command), e);
        } finally {
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (IOException ignored) {
                    // sem ação
                }
                process.destroy();
            }
        }
    }
}
