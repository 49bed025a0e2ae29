// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API), which no registry here serves:
// a highlighted value of a chart (the code only clears highlights).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
