/*
 * Player-event scripts: commands such as player.AddXp(500+6/3-1*<level>); or player.level = 5;
 * The lexer rules keep this order, so each token type keeps its number.
 */
grammar Parley;

math     : command* EOF ;
term     : INT | FLOAT | STRING | BOOL | VARIABLE | NAME ;
command  : (TARGET DOT)? (function | NAME ASSIGN calc) SEMI ;
calc     : (ADD | SUB)? term ((ADD | SUB | MUL | DIV) (ADD | SUB)? term)* ;
params   : calc (COMMA calc)* ;
function : NAME LPAREN params? RPAREN ;

ADD      : '+' ;
SUB      : '-' ;
MUL      : '*' ;
DIV      : '/' ;
COMMA    : ',' ;
TARGET   : ID {_input.LA(1) == '.'}? ;
DOT      : '.' ;
BOOL     : 'true' | 'false' ;
VARIABLE : '<' ID '>' ;
SEMI     : ';' ;
ASSIGN   : '=' ;
LPAREN   : '(' ;
RPAREN   : ')' ;
INT      : DIGIT+ ;
FLOAT    : DIGIT+ '.' DIGIT* ;
STRING   : '"' ~["\r\n]* '"' ;
COMMENT  : '//' ~[\r\n]* ;
NAME     : ID ;
WS       : [ \t\r\n]+ -> skip ;

fragment ID    : [a-zA-Z_] [a-zA-Z0-9_]* ;
fragment DIGIT : [0-9] ;
