/*
 * Boots the Spring application, building the status singleton first so its start time is recorded
 * before the context starts.
 */
package br.com.zalleto.signatureapi;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SignatureApiApplication {

    public static void main(String[] args) {
		ZalletoApiStatus.getInstance();
        SpringApplication.run(SignatureApiApplication.class, args);
    }

}
