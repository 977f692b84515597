package b5;

import a1.r_2;
import a5.l_2;

/**
 * Stand-in for the Flutter engine's method call handler, set on a method channel.
 */
public interface m_2 {
    void h(r_2 call, l_2 result) throws Exception;
}
