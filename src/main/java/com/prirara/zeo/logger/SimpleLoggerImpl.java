package com.prirara.zeo.logger;

public class SimpleLoggerImpl implements Logger {

    public String tag;

    public SimpleLoggerImpl(Class clazz) {
        this.tag = clazz.getName();
    }

    public SimpleLoggerImpl(String tag) {
        this.tag = tag;
    }

    @Override
    public void i(String msg) {
    }

    @Override
    public void i(String tag, String msg) {
    }

    @Override
    public void d(String msg) {
    }

    @Override
    public void d(String tag, String msg) {
    }

    @Override
    public void v(String msg) {
    }

    @Override
    public void v(String tag, String msg) {
    }

    @Override
    public void e(String msg) {
    }

    @Override
    public void e(String tag, String msg) {
    }

    @Override
    public void e(String msg, Throwable e) {
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
    }

    @Override
    public void e(Throwable t) {
    }

    @Override
    public void w(String msg) {
    }

    @Override
    public void w(String tag, String msg) {
    }
}
