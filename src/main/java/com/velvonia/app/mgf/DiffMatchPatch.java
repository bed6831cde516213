package com.velvonia.app.mgf;

import java.util.LinkedList;

/**
 * Text diff for corrections, handed on to org.bitbucket.cowwoc:diff-match-patch. That class is
 * final, so this wraps it and mirrors its Diff and Operation types.
 */
public class DiffMatchPatch {

    public enum Operation {
        DELETE, INSERT, EQUAL
    }

    public static class Diff {
        public Operation operation;
        public String text;

        public Diff(Operation operation, String text) {
            this.operation = operation;
            this.text = text;
        }
    }

    private final org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch mDmp =
            new org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch();

    public LinkedList<Diff> diffMain(String text1, String text2, boolean checklines) {
        LinkedList<Diff> diffs = new LinkedList<>();
        for (org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff d : mDmp.diffMain(text1, text2, checklines)) {
            diffs.add(new Diff(Operation.valueOf(d.operation.name()), d.text));
        }
        return diffs;
    }
}
