/*
 * Answers GET /ping with the shared status record, after copying the configured application name
 * and build version into it.
 */
package br.com.zalleto.signatureapi.controller;

import br.com.zalleto.signatureapi.ZalletoApiStatus;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PingController {

    @Value("${application.name}")
    private String server;

    @Value("${build.version}")
    private String serverVersion;

    @GetMapping("/ping")
    ResponseEntity<ZalletoApiStatus> ping(){
        // Writes the same configured values into the singleton on every request before returning
        // it, so the response always carries the current configuration.
        return ResponseEntity.status(HttpStatus.OK).body(ZalletoApiStatus.getInstance().setServer(this.server).setServerVersion(this.serverVersion));
    }

}
