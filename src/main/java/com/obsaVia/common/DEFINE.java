package com.obsaVia.common;

public abstract class DEFINE {

	public static final int magickNumberServer = 4242;
	public static final int magickNumberClient = 4343;

    public static final int defaultPort = 35666;
	
}
