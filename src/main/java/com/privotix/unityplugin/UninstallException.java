/*
 * Unchecked exception that carries only a message.
 */
package com.privotix.unityplugin;

public class UninstallException extends RuntimeException{
    
	private static final long serialVersionUID = -8687131088157812075L;

	public UninstallException(String message){
        super(message);
    }
}
