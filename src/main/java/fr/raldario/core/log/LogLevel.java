package fr.raldario.core.log;

/**
 * Niveaux de log, du plus détaillé au plus grave. A message is kept when its level is not below
 * the level of the environment, so the order of the constants matters.
 */
public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR
}
