// Stand-in for the permission_utils library's Func: a callback run on grant or denial.
package com.github.kayvannj.permission_utils;

public abstract class Func {
    protected abstract void call();
}
