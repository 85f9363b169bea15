package com.pelvirio.bpms.spring;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.service.LocaleInitializingService;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

/**
 * ユーザのロケールを使ったメッセージ解決ができるメッセージソース
 *
 */
@Component
public class UserLocaleMessageSource {

    /**
     * Wraps the shared MessageSource so callers never pass a locale; every overload resolves
     * against the same locale from locale().
     */
    @Autowired
    private MessageSource messageSource;

    @Autowired
    private LocaleInitializingService localeInitializingService;

    /**
     * Try to resolve the message. Treat as an error if the message can't be found.
     *
     * @param resolvable the value object storing attributes required to properly resolve a message
     * @return the resolved message
     * @throws NoSuchMessageException if the message wasn't found
     */
    public String getMessage(MessageSourceResolvable resolvable) throws NoSuchMessageException {
        return messageSource.getMessage(resolvable, locale());
    }

    /**
     * Try to resolve the message. Treat as an error if the message can't be found.
     *
     * @param code the message code to look up
     * @return the resolved message
     * @throws NoSuchMessageException if the message wasn't found
     */
    public String getMessage(String code) throws NoSuchMessageException {
        // Delegates with null arguments, so the message text is used without placeholder
        // substitution.
        return getMessage(code, null);
    }

    /**
     * Try to resolve the message. Treat as an error if the message can't be found.
     *
     * @param code the message code to look up
     * @param args arguments for the message, or {@code null} if none
     * @return the resolved message
     * @throws NoSuchMessageException if the message wasn't found
     */
    public String getMessage(String code, Object[] args) throws NoSuchMessageException {
        return messageSource.getMessage(code, args, locale());
    }

    /**
     * Try to resolve the message, returning the default message if no message was found.
     *
     * @param code the message code to look up
     * @param args arguments for the message, or {@code null} if none
     * @param defaultMessage the default message to use if the lookup fails
     * @return the resolved message
     */
    public String getMessage(String code, Object[] args, String defaultMessage) {
        // Unlike the other overloads, a missing code does not throw here; defaultMessage is
        // returned instead.
        return messageSource.getMessage(code, args, defaultMessage, locale());
    }

    /**
     * Uses the locale from QbpmConfiguration and falls back to the JVM default only when that
     * returns null.
     */
    private Locale locale() {
        Locale locale = QbpmConfiguration.getLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

}
