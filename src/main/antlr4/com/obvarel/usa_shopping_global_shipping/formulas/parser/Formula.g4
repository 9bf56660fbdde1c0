/*
 * Formula language of calculated fields, default values and enabling/viewing conditions.
 * A formula is evaluated while it is parsed: each rule returns its value, computed with the
 * static helpers of FormulasEngine. FormulasEngine reads FormulaContext.result.
 *
 * Literals: NUMBER{"3.0"}, NUMBER{"null"} and NUMBER{} (blank number), STRING{"text"},
 * DATE{"local date/time text"}, bare numbers (12, 12.5, .5) and bare "text".
 * A blank number or date makes arithmetic give a blank number and comparisons give false.
 */
grammar Formula;

@parser::header {
import com.obvarel.usa_shopping_global_shipping.formulas.FormulasEngine;

import java.util.Date;
}

@parser::members {
	private static Double calc(Double a, int op, Double b) {
		if (FormulasEngine.isEmpty(a) || FormulasEngine.isEmpty(b)) {
			return null;
		}
		switch (op) {
			case PLUS: return a + b;
			case MINUS: return a - b;
			case MUL: return a * b;
			default: return a / b;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static boolean compare(Comparable a, int op, Comparable b) {
		if (a == null || b == null) {
			return false;
		}
		int c = a.compareTo(b);
		switch (op) {
			case EQ: return c == 0;
			case NE: return c != 0;
			case LT: return c < 0;
			case LE: return c <= 0;
			case GT: return c > 0;
			default: return c >= 0;
		}
	}
}

boolean_operation returns [boolean value]
	: NOT b=boolean_operation { $value = !$b.value; }
	| l=boolean_operation AND r=boolean_operation { $value = $l.value && $r.value; }
	| l=boolean_operation OR r=boolean_operation { $value = $l.value || $r.value; }
	| n1=number_operation op=(EQ | NE | LT | LE | GT | GE) n2=number_operation { $value = compare($n1.value, $op.type, $n2.value); }
	| d1=date_operation op=(EQ | NE | LT | LE | GT | GE) d2=date_operation { $value = compare($d1.value, $op.type, $d2.value); }
	| s1=string_operation op=(EQ | NE) s2=string_operation { $value = FormulasEngine.stringEqualsIgnoreCase($s1.value, $s2.value) == ($op.type == EQ); }
	| ISEMPTY LPAREN n=number_operation RPAREN { $value = FormulasEngine.isEmpty($n.value); }
	| ISEMPTY LPAREN d=date_operation RPAREN { $value = FormulasEngine.isEmpty($d.value); }
	| ISEMPTY LPAREN s=string_operation RPAREN { $value = FormulasEngine.isEmpty($s.value); }
	| LPAREN b=boolean_operation RPAREN { $value = $b.value; }
	;

number_operation returns [Double value]
	: a=number_operation_mult { $value = $a.value; } (op=(PLUS | MINUS) b=number_operation_mult { $value = calc($value, $op.type, $b.value); })*
	;

string_atom returns [String value]
	: STRING_VALUE { $value = FormulasEngine.trimString($STRING_VALUE.text.substring(7, $STRING_VALUE.text.length() - 1)); }
	| TEXT { $value = FormulasEngine.trimString($TEXT.text); }
	| SUBSTRING LPAREN s=string_operation COMMA from=number_operation RPAREN { $value = FormulasEngine.substring($s.value, $from.value.intValue()); }
	| SUBSTRING LPAREN s=string_operation COMMA from=number_operation COMMA to=number_operation RPAREN { $value = FormulasEngine.substring($s.value, $from.value.intValue(), $to.value.intValue()); }
	| IN_TEXT LPAREN n=number_operation RPAREN { $value = FormulasEngine.numberToString($n.value); }
	| GET_DATE LPAREN d=date_operation RPAREN { $value = FormulasEngine.formatToDate($d.value); }
	| GET_TIME LPAREN d=date_operation RPAREN { $value = FormulasEngine.formatToTime($d.value); }
	| DATE_OPERATION LPAREN d=date_operation RPAREN { $value = FormulasEngine.dateToString($d.value); }
	| BOOLEAN_OPERATION LPAREN b=boolean_operation RPAREN { $value = String.valueOf($b.value); }
	;

date_operation returns [Date value]
	: DATE_VALUE { $value = FormulasEngine.stringToDate($DATE_VALUE.text.substring(5, $DATE_VALUE.text.length() - 1)); }
	| NOW { $value = new Date(); }
	| DATE LPAREN s=string_operation RPAREN { $value = FormulasEngine.stringToDateWithDefaultFormat($s.value); }
	| DATETIME LPAREN s=string_operation RPAREN { $value = FormulasEngine.stringToDateTimeWithDefaultFormat($s.value); }
	| TIME LPAREN s=string_operation RPAREN { $value = FormulasEngine.stringToTimeWithDefaultFormat($s.value); }
	;

string_operation returns [String value]
	: a=string_atom { $value = $a.value; } (PLUS b=string_atom { $value = $value + $b.value; })*
	;

// The whole input must be one formula; with any syntax error the result is null.
formula returns [String result]
	: s=string_operation EOF { $result = getNumberOfSyntaxErrors() == 0 ? $s.value : null; }
	;

number_operation_mult returns [Double value]
	: a=number_operation_atom { $value = $a.value; } (op=(MUL | DIV) b=number_operation_atom { $value = calc($value, $op.type, $b.value); })*
	;

number_operation_atom returns [Double value]
	: NUMBER_VALUE { $value = FormulasEngine.stringToDouble($NUMBER_VALUE.text.substring(7, $NUMBER_VALUE.text.length() - 1)); }
	| NUM { $value = FormulasEngine.stringToDouble($NUM.text); }
	| MINUS a=number_operation_atom { $value = FormulasEngine.isEmpty($a.value) ? null : -$a.value; }
	| LPAREN n=number_operation RPAREN { $value = $n.value; }
	| ROUND LPAREN n=number_operation COMMA NUM RPAREN { $value = FormulasEngine.isEmpty($n.value) ? null : FormulasEngine.round($n.value, $NUM.text); }
	| RAND LPAREN n=number_operation RPAREN { $value = FormulasEngine.rand($n.value); }
	| DISTANCE LPAREN l1=string_operation COMMA l2=string_operation RPAREN { $value = FormulasEngine.getDistance($l1.value, $l2.value); }
	| DISTANCE LPAREN lat1=number_operation COMMA lng1=number_operation COMMA lat2=number_operation COMMA lng2=number_operation RPAREN { $value = FormulasEngine.getDistance($lat1.value, $lng1.value, $lat2.value, $lng2.value); }
	| d1=date_operation MINUS d2=date_operation { $value = FormulasEngine.isEmpty($d1.value) || FormulasEngine.isEmpty($d2.value) ? null : FormulasEngine.dateDiff($d1.value, $d2.value); }
	| IN_DAYS LPAREN d1=date_operation MINUS d2=date_operation RPAREN { $value = FormulasEngine.isEmpty($d1.value) || FormulasEngine.isEmpty($d2.value) ? null : FormulasEngine.inDays($d1.value, $d2.value); }
	;

// Typed literals written by FormulasEngine.valueToString and the user tag replacement. The text
// between the quotes is taken as it is (inner quotes are not escaped), up to the first "}.
NUMBER_VALUE : 'NUMBER{' ('"' ~'"'* '"')? '}' ;
STRING_VALUE : 'STRING{"' .*? '"}' ;
DATE_VALUE : 'DATE{"' .*? '"}' ;

IN_TEXT : 'IN_TEXT' ;
GET_DATE : 'GET_DATE' ;
GET_TIME : 'GET_TIME' ;
DATE_OPERATION : 'DATE_OPERATION' ;
BOOLEAN_OPERATION : 'BOOLEAN_OPERATION' ;
NOW : 'NOW' ;
RAND : 'RAND' ;
ROUND : 'ROUND' ;
DISTANCE : 'DISTANCE' ;
IN_DAYS : 'IN_DAYS' ;
SUBSTRING : 'SUBSTRING' ;
ISEMPTY : 'ISEMPTY' ;
DATE : 'DATE' ;
DATETIME : 'DATETIME' ;
TIME : 'TIME' ;
AND : 'AND' ;
OR : 'OR' ;
NOT : 'NOT' ;

PLUS : '+' ;
MINUS : '-' ;
MUL : '*' ;
DIV : '/' ;
EQ : '=' ;
NE : '!=' ;
LE : '<=' ;
LT : '<' ;
GE : '>=' ;
GT : '>' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;

NUM : [0-9]+ ('.' [0-9]+)? | '.' [0-9]+ ;
TEXT : '"' ~'"'* '"' ;
WS : [ \t\r\n]+ -> skip ;
// Any other character reaches the parser as a token no rule takes, so the formula is a syntax error.
UNKNOWN : . ;
