/*
 * Names three placement choices: left, right, or none.
 */
package se.selvero.graphics;

enum Side {

    LEFT, 
    RIGHT, 
    NONE
};
