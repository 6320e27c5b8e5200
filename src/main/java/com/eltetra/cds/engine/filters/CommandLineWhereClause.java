package com.eltetra.cds.engine.filters;

/*
 * Singleton holding the where clause given on the command line.
 */
public class CommandLineWhereClause
{

  private static CommandLineWhereClause single_instance = null;

  /**
   * Public and mutable, so any caller can change it without using the setter.
   */
  public String whereClause;

  // private constructor restricted
  // to this class itself
  private CommandLineWhereClause()
  {

  }

  // static method to create instance
  // of Singleton class
  public static CommandLineWhereClause getInstance()
  {
    // Not synchronized, so concurrent first calls can each create an instance.
    if (single_instance == null) single_instance = new CommandLineWhereClause();

    return single_instance;
  }

  public void setWhereClause(String whereClause)
  {
    this.whereClause = whereClause;
  }
}
