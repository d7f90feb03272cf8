package com.privotix.unityplugin;

/**
 * Element type of the lists returned by AndroidUtile.getTask4/getTask5. Those lists are always
 * empty, so nothing reads or writes a field of it.
 */
public class TaskBean {
}
