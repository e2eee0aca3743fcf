package com.prirara.zeo.logger;

public interface Logger {

    void i(String msg);

    void i(String tag, String msg);

    void d(String msg);

    void d(String tag, String msg);

    void v(String msg);

    void v(String tag, String msg);

    void e(String msg);

    void e(String tag, String msg);

    void e(String msg, Throwable e);

    void e(String tag, String msg, Throwable e);

    void e(Throwable t);

    void w(String msg);

    void w(String tag, String msg);
}
