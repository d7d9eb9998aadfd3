/*
 * Writes debug, info and error messages to standard output with a level prefix, through one lazily
 * created shared instance.
 */
package emas.common;

/**
 * 
 * Basic logger class for logging application component log statements
 *
 */
public class Logger {
	
	private static Logger instance= null;
	
	private Logger(){
		
	}
	
	public static Logger getLogger(){
		// Created on the first call; every later call returns that same object.
		if(instance== null){
			instance= new Logger();
		}
		return instance;
	}
	
	public void debug(String information){
		System.out.println("++DEBUG++ " + information);
	}
	public void info(String information){
		System.out.println("++INFO++ " + information);
	}
	
	public void error(String information){
		System.out.println("++ERROR++ " + information);
	}

}
