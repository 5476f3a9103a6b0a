/*
 * Connection test outcome: code, test number, text, and whether the exchange took under 2000 ms;
 * timeouts pass false.
 */
package ixmerix.connectiontest;

public class Result
{
    public int m_code = -1;
    public int m_testNumber = -1;
    public String m_txt = null;
    public boolean m_isInstant = false;


    public Result(int _code, int test, String _txt, boolean isInstant)
    {
        m_code = _code;
        m_testNumber = test;
        m_txt = _txt;
        m_isInstant = isInstant;
    }
}
