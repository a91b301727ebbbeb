package com.tellalin.vast;

import java.io.Serializable;

/**
 * Element type of VastParser's resources list. The parser declares the list but nothing fills it
 * or reads it yet, so this type has no members.
 */
public class SurveyNode implements Serializable {
}
