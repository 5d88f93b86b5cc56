package com.ho.stubs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the SMS gateway: no message leaves this machine. Each message (phone, content) is
 * recorded and logged; GET /sms/messages lists those recorded since the stub started.
 */
@RestController
public class SmsController {

    private static final Logger log = LoggerFactory.getLogger(SmsController.class);

    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

    @PostMapping("/sms/send")
    public void send(@RequestBody Map<String, String> sms) {
        messages.add(sms);
        log.info("SMS to {}: {}", sms.get("phone"), sms.get("content"));
    }

    @GetMapping("/sms/messages")
    public List<Map<String, String>> messages() {
        return messages;
    }
}
