; builds the list (4 3 2 1), changes its first element, then sums and reverses it
(set range (fn (n) (if (= n 0) nil (cons n (range (- n 1))))))
(set sum (fn (l) (if (= l nil) 0 (+ (car l) (sum (cdr l))))))
(set rev (fn (l acc) (if (= l nil) acc (rev (cdr l) (cons (car l) acc)))))
(set xs (range 4))
(setcar xs 10)
(par (sum xs) (rev xs nil))
