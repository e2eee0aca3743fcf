package com.prirara.zeo.logger;

public class LoggerFactory {

    public static Logger getLogger(Class clazz) {
        return new SimpleLoggerImpl(clazz);
    }

    public static Logger getLogger(String tag) {
        return new SimpleLoggerImpl(tag);
    }
}
