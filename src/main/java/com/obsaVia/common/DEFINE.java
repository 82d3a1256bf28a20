package com.obsaVia.common;

public abstract class DEFINE {

	public static final int magickNumberServer = 4242;
	public static final int magickNumberClient = 4343;

    public static final int defaultPort = 35666;

	// Longest packet accepted: 1 MiB, far beyond a line of prices or answers.
	public static final int maxPaquetLength = 1 << 20;
	
}
