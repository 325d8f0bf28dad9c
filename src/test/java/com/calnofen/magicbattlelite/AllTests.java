package com.calnofen.magicbattlelite;

import junit.framework.TestSuite;

/*
 * Used to create a test suite that will run all test cases
 */
public class AllTests extends TestSuite
{

}
