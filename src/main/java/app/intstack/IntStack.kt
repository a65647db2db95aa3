/*
 * Growable int stack whose array doubles when full. It also holds fixed-size records: pushTriple
 * and pushQuad append three or four ints at once, and sortRange orders the triples in place
 * through swap3.
 */
package app.intstack

class IntStack @JvmOverloads constructor(initial: Int = 10) {
    @JvmField var data = IntArray(initial)
    @JvmField var size = 0

    fun pop(): Int = data[--size]
    fun push(value: Int) {
        if (size >= data.size) data = data.copyOf(data.size * 2)
        data[size++] = value
    }

    fun pushTriple(endPos: Int, cost: Int, f: Int) {
        val a = data
        // Stores endPos+f, cost+f and f; for example (10, 4, 2) pushes 12, 6 and 2.
        val s= size+3; if(s>=a.size)data=a.copyOf(a.size*2); val d=data; d[size]=endPos+f; d[size+1]=cost+f; d[size+2]=f; size=s
    }

    fun pushQuad(from: Int, to: Int, cost: Int, step: Int) {
        val a = data
        val s= size+4; if(s>=a.size)data=a.copyOf(a.size*2); val d=data; d[size]=from; d[size+1]=to; d[size+2]=cost; d[size+3]=step; size=s
    }

    // Quicksort of the triples starting at offsets lo..hi (step 3), ordered by the first value, then the second.
    fun sortRange(lo: Int, hi: Int) {
        if (lo >= hi) return
        var i = lo - 3; var j = lo
        while (j < hi) {
            val a = data
            if (a[j] < a[hi] || (a[j] == a[hi] && a[j+1] <= a[hi+1])) { i += 3; swap3(i, j) }
            j += 3
        }
        swap3(i + 3, hi)
        // The pivot lands at i+3, so the recursive ranges lo..i and i+6..hi leave it out.
        sortRange(lo, i); sortRange(i + 6, hi)
    }

    fun swap3(a: Int, b: Int) {
        val arr = data
        var t = arr[a]; arr[a] = arr[b]; arr[b] = t
        t = arr[a+1]; arr[a+1] = arr[b+1]; arr[b+1] = t
        t = arr[a+2]; arr[a+2] = arr[b+2]; arr[b+2] = t
    }
}
