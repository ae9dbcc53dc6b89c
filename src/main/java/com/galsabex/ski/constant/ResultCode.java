/*
 * Distinct result codes numbered 100 to 108, one per constant, so a caller can tell the results
 * apart; the range does not overlap RequestCode's 1 to 3.
 */
package com.galsabex.ski.constant;

public class ResultCode {
    public final static int RESULT_INTRODUCE_MYSELF = 100;
    public final static int RESULT_EDUCATION = 101;
    public final static int RESULT_CERTIFICATE = 102;
    public final static int RESULT_WORK_EXPERIENCE = 103;
    public final static int RESULT_SPECIAL_SKILL = 104;
    public final static int RESULT_JOBINTENSION = 105;
    public final static int RESULT_SCHEDULE = 106;
    public final static int RESULT_TEACHER_SUBJECTS = 107;
    public final static int RESULT_COOKING_STYLE = 108;
}
