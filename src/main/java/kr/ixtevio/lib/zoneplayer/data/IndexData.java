package kr.ixtevio.lib.zoneplayer.data;

/**
 * One entry of a lecture's index.
 */
public class IndexData {
}
