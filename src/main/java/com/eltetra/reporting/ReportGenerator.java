/*
 * Writes an HTML report through a single enum instance. setReportFile must run first: it picks a
 * timestamped file and writes the opening tags. The write methods then append fragments, and
 * endReportFile writes a closing div and tags. The reportFile field is the state shared across all
 * of these calls, and getReportAsHTMLString reads the file back.
 */
package com.eltetra.reporting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;

public enum  ReportGenerator {
    INSTANCE;

    /**
     * Null until setReportFile runs. A write before that fails inside FileWriter, and the failure
     * is only printed.
     */
    public File reportFile;

    /**
     * Demo entry point: creates a report for task "example" and prints its absolute path.
     */
    public static void main(String[] args) {
        INSTANCE.setReportFile("C:\\temp\\workdir", "example");
        System.out.println(INSTANCE.reportFile.getAbsolutePath());
    }

    public void setReportFile(String workDir, String taskName) {

        try {

            LocalDateTime now = LocalDateTime.now();
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");
            // The names follow the pattern example-yyyy-MM-dd-HHmmss.html. Two calls in the same
            // second get the same name and append to one file.
            String reportFileName = taskName + "-" + dtf.format(now) + ".html";
            this.reportFile = new File(workDir, reportFileName);
            // Creates the missing directories above the report file, such as workDir itself.
            this.reportFile.getParentFile().mkdirs();

            String header = "Task " + taskName + " executed at " + now.toString();

            // These tags stay open until endReportFile writes the closing ones.
            writeLine("<!DOCTYPE html>");
            writeLine("<html>");
            writeLine("<body>");
            writeLine("<h1>" + header + "</h1>");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void endReportFile() {
        LocalDateTime now = LocalDateTime.now();
        // ISO_DATE prints only the date part, unlike the timestamped file name.
        DateTimeFormatter dtf = DateTimeFormatter.ISO_DATE;
        INSTANCE.writeInfoDiv("Job Ended-" + dtf.format(now));
        writeLine("</body>");
        writeLine("</html>");
    }

    public void writeInfoDiv(String msg) {
        INSTANCE.writeLine("<div>" + msg + "</div>");
    }

    public void writeWarnDiv(String msg) {
        INSTANCE.writeLine("<div style='color:orange;'>" + msg + "</div>");
    }

    public void writeErrorDiv(String msg) {
        INSTANCE.writeLine("<div style='font-weight:bold;color:red;'>" + msg + "</div>");
    }

    public void writeLine(String line) {
        try {
            // Reopens in append mode and closes on each call, so every fragment reaches disk at
            // once and no handle stays open. No newline is added, so fragments join on one line.
            BufferedWriter output = new BufferedWriter(new FileWriter(reportFile, true));
            output.append(line);
            output.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the content of the report file as a String
     */
    public String getReportAsHTMLString() {
        try {
            Scanner scanner = new Scanner(reportFile);
            // The \Z delimiter makes next() return the whole file at once. An empty file throws
            // NoSuchElementException, which leads to the fallback page.
            String content = scanner.useDelimiter("\\Z").next();
            scanner.close();
            return content;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "<!DOCTYPE html><html><body><h1>Error Generating Report</h1></body></html>";
        }
    }

    public void writeOutElapsedTime(String event, long startTime) {

        long endTime = System.currentTimeMillis();
        long elapsedTimeMillis = endTime - startTime;
        // For 3,725,000 ms: hours is 1, the remainder 125,000 gives minutes 2 and seconds 5,
        // written as "1:2:5" with no zero padding.
        long hours = (elapsedTimeMillis / (60 * 60 * 1000));
        long minutes = (elapsedTimeMillis % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = ((elapsedTimeMillis % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

        INSTANCE.writeInfoDiv(event + "=" + hours + ":" + minutes + ":" + seconds);

    }



}
